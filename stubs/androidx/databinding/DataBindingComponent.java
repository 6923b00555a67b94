// Stand-in for androidx.databinding.DataBindingComponent (the data binding runtime is not served by
// Maven Central). The build normally generates it; the app declares no instance binding adapters,
// so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
