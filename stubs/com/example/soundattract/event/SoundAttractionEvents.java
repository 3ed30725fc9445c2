// Stand-in for Sound Attract's SoundAttractionEvents (the mod cannot be had here): its presence marks the mod as installed.
package com.example.soundattract.event;

public class SoundAttractionEvents {
    public static boolean initialDelayHasPassed = true;
}
