package buffer;

/**
 * Working space of a MatroskaSimpleBlock; nothing reads or writes it yet.
 */
public class ScratchBuffer {
}
