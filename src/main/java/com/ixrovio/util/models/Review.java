package com.ixrovio.util.models;

import java.io.Serializable;

/**
 * Placeholder for a user review. Profile keeps a list of them that is never filled from the
 * server, so the class has no fields yet. Serializable because Profile is.
 */
public class Review implements Serializable {
}
