/*
 * Declares an Activity subclass with no members of its own, so it behaves as a plain Activity.
 */
package com.example.netsee;

import android.app.Activity;

public class EditProductActivity extends Activity  {

}
