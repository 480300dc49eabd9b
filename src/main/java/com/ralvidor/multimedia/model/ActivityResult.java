/*
 * Mutable pair of an int result code and an Intent, both public fields.
 */
package com.ralvidor.multimedia.model;

import android.content.Intent;

public class ActivityResult {

    public int resultCode;
    public Intent intent;
}
