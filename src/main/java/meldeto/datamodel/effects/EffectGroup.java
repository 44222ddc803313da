/*
 * Lists the groups an effect may act on, each linked to a scene PropertyGroup. Intensity has none,
 * so getPropertyGroup returns null for it.
 */
package meldeto.datamodel.effects;

import meldeto.datamodel.scene.PropertyGroup;

public enum EffectGroup
{
    Intensity(null),
    Color(PropertyGroup.Color),
    Beam(PropertyGroup.Beam),
    Position(PropertyGroup.Position);
    
    private final PropertyGroup propertyGroup;

    private EffectGroup(PropertyGroup propertyGroup) {
        this.propertyGroup = propertyGroup;
    }

    public PropertyGroup getPropertyGroup() { return propertyGroup; }
}
