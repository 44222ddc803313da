/*
 * Names the button kinds that StyleManager maps to images, colours and fonts.
 */
package meldeto.styles;

public enum ButtonClass {
    Normal,
    SetupTab,
    DetailsTab,
    Details_VTab,
    Details_HorizontalPageButton,
    FixtureSelect_Details,
    FixtureSelect_MiniPage,
}
