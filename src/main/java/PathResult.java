/**
 * Result of the last path search: {@code length} packed nodes, stored back to front
 * (slot length-1 is the first step), decoded with Bits.nodeX/nodeY.
 */
public record PathResult(int length, short[] steps) {
}
