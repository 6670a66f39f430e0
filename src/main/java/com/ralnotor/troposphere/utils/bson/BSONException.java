package com.ralnotor.troposphere.utils.bson;

/** A BSON record that can't be read. */
public class BSONException extends Exception {
}
