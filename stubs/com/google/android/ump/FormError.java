// Stand-in for Google UMP: FormError, for this project's build and tests; not the real SDK.
package com.google.android.ump;

/**
 * Has no error code or message, unlike the real FormError.
 */
public class FormError {
}
