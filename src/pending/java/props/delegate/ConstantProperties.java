package props.delegate;

import s9.r_2;

import v9.a_2;

import z9.k_2;

public abstract class ConstantProperties
{
  
  /**
   * The delegate has no setter, so every read returns the same value captured here.
   */
  public static final a_2 constantProperty(Object value) {
    r_2.f(value, "value");
    // Read-only delegate that always yields the captured value
    return (thisRef, property) -> getConstantValue(value, thisRef, property);
  }
  
  private static final Object getConstantValue(Object value, Object thisRef, k_2 property) {
    r_2.f(value, "$value");
    r_2.f(thisRef, "thisRef");
    r_2.f(property, "property");
    return value;
  }
}
