package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI sound device, which no registry serves: it keeps the tone
 * data that it is given and plays nothing. Only the members that the game calls are here.
 */
public class Sound
{

    public byte data[];
    public int type;

    public Sound(byte data[], int type)
    {
        init(data, type);
    }

    public void init(byte data[], int type)
    {
        this.data = data;
        this.type = type;
    }

    /**
     * Silent here; the real Sound plays the tone.
     */
    public void play(int loops)
    {
    }
}
