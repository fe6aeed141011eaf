package de.garlevik.www.haussteuerung;

//global Variable - Prüfe, welche Aktion gerade durchgeführt wird
class ThiemoRunningActivity
{
    /**
     * These flags start as null, so reading one before it has been set throws on unboxing.
     * volatile makes writes visible across threads but does not make a check followed by a set
     * atomic.
     */
    static volatile Boolean activityVoice;
    static volatile Boolean activityDeactivateStandby;
    static volatile Boolean NotCallAutomaticWebFront;
    static volatile Boolean activityWait;
}
