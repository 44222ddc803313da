package meldeto.subscreens.setup.fixturetype;

import com.google.common.collect.Lists;

import java.util.List;

import meldeto.datamodel.scene.Attribute;

/**
 * Wraps a scene's Attribute object together with a DMX offset value.
 * The attribute's own DMX offset is used when an attribute is set,
 * otherwise the default offset given at construction.
 */
class AttributeEditWrapper
{
    /**
     * Only one of these is set by a constructor. When an attribute is present, its offset
     * overrides the default.
     */
    private Attribute attribute;
    private Integer dmxOffset;
    
    public AttributeEditWrapper(Attribute at)
    {
        attribute = at;
    }
    
    public AttributeEditWrapper(Integer defaultDmxOffset)
    {
        dmxOffset = defaultDmxOffset;
    }
    
    public Integer getDmxOffset()
    {
        // Example: built with 5, then setAttribute(a) where a has offset 12, gives 12. After
        // setAttribute(null), it gives 5 again.
        return attribute != null ? attribute.getDmxOffset() : dmxOffset;
    }
    
    public Attribute getAttribute()
    {
        return attribute;
    }
    
    public void setAttribute(Attribute attribute)
    {
        this.attribute = attribute;
    }
    
    /**
     * Drops wrappers that hold no attribute and keeps the input order. An empty input gives an
     * empty list.
     */
    public static List<Attribute> unwrap(Iterable<AttributeEditWrapper> wrapped)
    {
        List<Attribute> rv = Lists.newArrayList();
        for(AttributeEditWrapper wrap : wrapped)
        {
            if(wrap.attribute != null)
            {
                rv.add(wrap.attribute);
            }
        }
        return rv;
    }
}
