/*
 * Runs every inherited audio screen test against the Audio540970 screen.
 */
package com.selratia.adham_slimane;

public class Audio540970Test extends AudioScreenTest {
    public Audio540970Test() {
        super(Audio540970.class);
    }
}
