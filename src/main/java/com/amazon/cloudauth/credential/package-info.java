/**
 * Treats method return values in this package as non-null unless annotated otherwise.
 */
@ReturnValuesAreNonnullByDefault
package com.amazon.cloudauth.credential;

import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
