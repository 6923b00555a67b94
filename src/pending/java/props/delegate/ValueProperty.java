package props.delegate;

import s9.r_2;

import v9.b_2;

import z9.k_2;

/**
 * Read-write delegate. initialValue keeps the value it was created with, even after later writes.
 */
public final class ValueProperty
  implements b_2
{
  final Object initialValue;
  private Object value;
  
  public ValueProperty(Object initialValue)
  {
    this.initialValue = initialValue;
    this.value = initialValue;
  }
  
  @Override
  public Object a(Object thisRef, k_2 property) {
    r_2.f(thisRef, "thisRef");
    r_2.f(property, "property");
    return value;
  }
  
  @Override
  public void b(Object thisRef, k_2 property, Object value) {
    r_2.f(thisRef, "thisRef");
    r_2.f(property, "property");
    // Only this writer changes the stored value. The initial value stays untouched.
    this.value = value;
  }
}
