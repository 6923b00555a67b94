/*
 * Kotlin read-only property delegate factory: constantProperty captures a non-null value and
 * returns a delegate whose read always yields that value. Each read first null-checks the captured
 * value, the receiver and the property.
 */
package props.delegate;

import kotlin.jvm.internal.Intrinsics;

import kotlin.properties.ReadOnlyProperty;

import kotlin.reflect.KProperty;

public abstract class ConstantProperties
{
  
  public static final ReadOnlyProperty constantProperty(Object value) {
    Intrinsics.checkNotNullParameter(value, "value");
    // Read-only delegate that always yields the captured value
    return (thisRef, property) -> getConstantValue(value, thisRef, property);
  }
  
  /**
   * thisRef is checked too, so reading through a null receiver throws.
   */
  private static final Object getConstantValue(Object value, Object thisRef, KProperty property) {
    Intrinsics.checkNotNullParameter(value, "$value");
    Intrinsics.checkNotNullParameter(thisRef, "thisRef");
    Intrinsics.checkNotNullParameter(property, "property");
    return value;
  }
}
