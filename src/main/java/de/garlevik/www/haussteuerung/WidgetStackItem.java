package de.garlevik.www.haussteuerung;

/**
 * <p>
 * Diese Klasse repräsentiert den Stack-Elementen für das Quick-Widget.
 * </p>
 */
class WidgetStackItem
{
  /**
   * Text of one stack entry, set once by the constructor.
   */
  public String text;

  /**
   * Konstruktor.
   *
   * @param text Text
   */
  WidgetStackItem(String text)
  {
    this.text = text;
  }
}
