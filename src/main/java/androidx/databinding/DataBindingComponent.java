package androidx.databinding;

/**
 * Generated into every app by the data binding compiler in a Gradle build (it is in no artifact):
 * one getter per class with instance @BindingAdapter methods. The app has none.
 */
public interface DataBindingComponent {
}
