/*
 * Part of the stand-in for the measuring instruments (stubs/instrument): the commands of one
 * family of instruments. A set keeps the state its commands change and answers from it.
 */
package stubs.instrument;

/**
 * Command sets are found with ServiceLoader: each implementation is named on a line of
 * META-INF/services/stubs.instrument.CommandSet. Every Instrument gets new instances of the sets
 * that accept its model, and asks them in the file's order until one handles a command.
 */
public interface CommandSet {

    /**
     * @param model the model the instrument identifies as, e.g. "ST2830".
     * @return true if this set's commands belong to that model.
     */
    boolean accepts(String model);

    /**
     * Handles one command line (without its line end). Queries answer with
     * instrument.reply(line), exactly one line each; settings answer nothing.
     *
     * @return false if the set does not know the command.
     */
    boolean handle(String command, Instrument instrument);
}
