/**
 * Makes FindBugs treat method return values and methods in this package as non-null unless
 * annotated otherwise.
 */
@ReturnValuesAreNonnullByDefault
@DefaultAnnotationForMethods(NonNull.class)
package com.amazon.cloudauth.aaa;

import edu.umd.cs.findbugs.annotations.DefaultAnnotationForMethods;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
