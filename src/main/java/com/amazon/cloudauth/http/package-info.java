/**
 * Declares method return values in this package non-null unless annotated otherwise.
 */
@ReturnValuesAreNonnullByDefault
package com.amazon.cloudauth.http;

import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
