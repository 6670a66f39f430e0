/*
 * Stand-in for the Android data-binding runtime (androidx.databinding:databinding-runtime), which no
 * registry serves: only what the generated bindings call.
 */
package androidx.databinding;

/**
 * Holder for instance binding adapters. The project's adapters are all static, so it declares
 * nothing; the bindings only pass it around (null by default).
 */
public interface DataBindingComponent {
}
