/*
 * An empty final class with no fields, methods or constructors declared.
 */
package com.dalvevan.telecardian.client.views;

public final class RecordItemRecyclerViewAdapterKt {
}
