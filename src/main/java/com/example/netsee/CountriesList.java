/*
 * Holds two public static arrays of two strings each, usable application-wide.
 */
package com.example.netsee;

public class CountriesList {
	public static String countries[] = {"Afghanistan", "Albania"};
	public static String abbreviations[] = {"username", "email"};
}
