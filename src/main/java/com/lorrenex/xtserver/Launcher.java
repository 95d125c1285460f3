package com.lorrenex.xtserver;

/**
 * Wrapper class to launch JavaFX application in proper way
 */
public class Launcher
{
    public static void main(String[] args)
    {
        MainApp.launch(MainApp.class, args);
    }
}
