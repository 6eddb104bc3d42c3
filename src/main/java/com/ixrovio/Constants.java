package com.ixrovio;

public class Constants {

    public enum Flavor{ PROD,DEV }

    public static final Flavor FLAVOR = Flavor.PROD;

}
