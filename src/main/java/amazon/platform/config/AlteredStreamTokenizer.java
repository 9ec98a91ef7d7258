package amazon.platform.config;

import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * A StreamTokenizer that remembers which characters are word characters, so that a string can be
 * written back in a form the same tokenizer reads as a single token.
 */
class AlteredStreamTokenizer extends StreamTokenizer {

    /**
     * Word characters among 0-255. Created on first use, because the parent constructor calls the
     * overridden syntax methods before this class's fields are initialised.
     */
    private boolean[] wordChars_;

    AlteredStreamTokenizer(Reader reader) {
        super(reader);
    }

    private boolean[] wordChars() {
        if (wordChars_ == null) {
            wordChars_ = new boolean[256];
        }
        return wordChars_;
    }

    private void mark(int low, int high, boolean word) {
        boolean[] table = wordChars();
        for (int c = Math.max(low, 0); c <= Math.min(high, 255); c++) {
            table[c] = word;
        }
    }

    public void resetSyntax() {
        super.resetSyntax();
        mark(0, 255, false);
    }

    public void wordChars(int low, int high) {
        super.wordChars(low, high);
        mark(low, high, true);
    }

    public void whitespaceChars(int low, int high) {
        super.whitespaceChars(low, high);
        mark(low, high, false);
    }

    public void ordinaryChars(int low, int high) {
        super.ordinaryChars(low, high);
        mark(low, high, false);
    }

    public void ordinaryChar(int ch) {
        super.ordinaryChar(ch);
        mark(ch, ch, false);
    }

    public void commentChar(int ch) {
        super.commentChar(ch);
        mark(ch, ch, false);
    }

    public void quoteChar(int ch) {
        super.quoteChar(ch);
        mark(ch, ch, false);
    }

    /**
     * Returns the word unchanged when every character is a word character, otherwise a quoted
     * string with backslash escapes that this tokenizer reads back as the same text.
     */
    String convertToWord(String word) {
        boolean plain = word.length() > 0;
        for (int i = 0; plain && i < word.length(); i++) {
            char c = word.charAt(i);
            plain = c < 256 && wordChars()[c];
        }
        if (plain) {
            return word;
        }
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default: out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
