/*
 * Serializable type with no state; PlayerStatus holds one instance.
 */
package com.eldenex.java.model;

import java.io.Serializable;

public class Marker implements Serializable {}
