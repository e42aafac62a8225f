package com.selravex.hdw.mtube2;

/**
 * Static container class for holding a reference to your YouTube Developer Key.
 */
public class DeveloperKey {
    
    /**
     * Replace this placeholder with a valid YouTube API key.
     */
    public static final String DEVELOPER_KEY = "YOUR_API_KEY";
    
}
