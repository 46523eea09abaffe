package function;

/**
 * Marker type parameterized by an input and an output type.
 *
 * @param <I> Input data type.
 * @param <O> Output data type.
 */
public interface Converter<I, O> {
	
}
