package amazon.platform.clienttoolkit.util;

/**
 * The binary Ion writer and reader of IonDatagramConverter: {@code serialize(Map, String)} writes
 * binary Ion 1.0, and the inherited static {@code deserialize} reads it.
 */
public class ReverseIonDatagramConverter extends IonDatagramConverter {

    public ReverseIonDatagramConverter() {
        super(false);
    }
}
