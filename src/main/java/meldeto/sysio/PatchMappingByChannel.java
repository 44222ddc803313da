/*
 * Collects the DMX addresses patched to one channel, each with its level, as inner Mapping
 * objects. AddMapping is package-private, so only sysio code adds entries. getAddresses returns
 * the live list itself.
 */
package meldeto.sysio;

import java.util.ArrayList;
import java.util.List;

import meldeto.util.Level;

public class PatchMappingByChannel
{

    private int _Channel;
    private ArrayList<Mapping> _Addresses = new ArrayList<Mapping>();

    public int getChannel()
    {
        return _Channel;
    }

    public List<Mapping> getAddresses()
    {
        return _Addresses;
    }

    public PatchMappingByChannel(int channel)
    {
        this._Channel = channel;
    }


    void AddMapping(int Address, Level Level)
    {
        _Addresses.add(new Mapping(Address, Level));
    }

    /**
     * A non-static inner class, so each Mapping holds a reference to its owning
     * PatchMappingByChannel.
     */
    public class Mapping
    {
        public Mapping(int Address, Level Level)
        {
            this.Address = Address;
            this.Level = Level;
        }

        public int getAddress()
        {
            return Address;
        }

        public Level getLevel()
        {
            return Level;
        }

        private final int Address;
        private final Level Level;
    }
}
