// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): the regions the project names.
package com.amazonaws.regions;

public enum Regions {
    US_WEST_2
}
