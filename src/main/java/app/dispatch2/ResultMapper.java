/*
 * An Output that maps an OutputBuilder, with an optional Integer, to a builder.
 */
package app.dispatch2;

import io.renbeza.client.Output;

public interface ResultMapper extends Output {
    OutputBuilder mapResult(OutputBuilder outputBuilder, Integer num);
}
