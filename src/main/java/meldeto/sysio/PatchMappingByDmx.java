/*
 * A patch entry keyed by DMX address that records which channel the address drives and at what
 * level. Unlike the per-channel Mapping, all three fields can be changed through setters.
 */
package meldeto.sysio;

import meldeto.util.Level;

public class PatchMappingByDmx
{
    public PatchMappingByDmx(int dmxAddress,
            int channel,
            Level level)
    {
        this._DmxAddress = dmxAddress;
        this._Channel = channel;
        this._Level = level;
    }

    public int getChannel()
    {
        return _Channel;
    }

    public void setChannel(int Channel)
    {
        this._Channel = Channel;
    }

    public int getDmxAddress()
    {
        return _DmxAddress;
    }

    public void setDmxAddress(int DmxAddress)
    {
        this._DmxAddress = DmxAddress;
    }


    public Level getLevel()
    {
        return _Level;
    }

    public void setLevel(Level Level)
    {
        this._Level = Level;
    }


    private int _DmxAddress;
    private int _Channel;
    private Level _Level;
}
