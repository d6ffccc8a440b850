/*
 * Empty marker interface; AudioItem implements it without any required methods.
 */
package com.normebex.labeled.model;

public interface Item {}
