/*
 * Holds twelve public int constants with the distinct values 1 through 12. They are named as
 * request codes for contacts, terms of use, personal details, phone verification, sign-in, image
 * and video capture or picking, and number input.
 */
package com.ixrovio.util;

public class Consts
{
    public static final int CUSTOMER_CONTACT_REQUEST_CODE = 1;
    public static final int BUSINESS_CONTACT_REQUEST_CODE = 2;
    public static final int TERMS_OF_USE_REQUEST_CODE = 3;
    public static final int PERSONAL_DETAILS_REQUEST_CODE = 4;
    public static final int PHONE_VERIFICATION_REQUEST_CODE = 5;
    public static final int GOOGLE_SIGN_IN_REQUEST_CODE = 6;
    public static final int UPLOAD_IMAGES_REQUEST_CODE = 7;
    public static final int REQUEST_PICK_FROM_GALLERY = 8;
    public static final int REQUEST_IMAGE_CAPTURE = 9;
    public static final int REQUEST_VIDEO_CAPTURE = 10;
    public static final int REQUEST_VIDEO_FROM_GALLERY = 11;
    public static final int SEND_INFO_NUMBER_INPUT = 12;
}
