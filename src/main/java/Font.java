/** Metrics of a screen font; the console device only needs them to place popup text. */
public record Font(int height, int lineSpacing) {
}
