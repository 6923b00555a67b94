/*
 * Kotlin read-write property delegate that stores one value inside the delegate, starting from the
 * constructor argument. Reads and writes both reject a null thisRef or property, but the stored
 * value itself may be null.
 */
package props.delegate;

import kotlin.jvm.internal.Intrinsics;

import kotlin.properties.ReadWriteProperty;

import kotlin.reflect.KProperty;

public final class ValueProperty
  implements ReadWriteProperty
{
  /**
   * Keeps the constructor argument even after setValue replaces value.
   */
  final Object initialValue;
  private Object value;
  
  public ValueProperty(Object initialValue)
  {
    this.initialValue = initialValue;
    this.value = initialValue;
  }
  
  @Override
  public Object getValue(Object thisRef, KProperty property) {
    Intrinsics.checkNotNullParameter(thisRef, "thisRef");
    Intrinsics.checkNotNullParameter(property, "property");
    return value;
  }
  
  @Override
  public void setValue(Object thisRef, KProperty property, Object value) {
    Intrinsics.checkNotNullParameter(thisRef, "thisRef");
    Intrinsics.checkNotNullParameter(property, "property");
    this.value = value;
  }
}
