// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): the canned access control lists the project names.
package com.amazonaws.services.s3.model;

public enum CannedAccessControlList {
    BucketOwnerFullControl
}
