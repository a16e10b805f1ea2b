package androidx.databinding;

/**
 * The app's mapper, generated into every app in a Gradle build (it is in no artifact):
 * DataBindingUtil instantiates it by name. addMapper also adds each mapper's dependencies, so the
 * actionbar mapper brings in the core and base adapters mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.ralnotor.troposphere.actionbar.DataBinderMapperImpl());
    }
}
