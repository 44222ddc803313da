/*
 * Looks up an attribute's value by key, which may be null.
 */
package meldeto.datamodel.scene;

public interface AttributeValueProvider
{
	Integer getValue(int AttributeKey);
}
