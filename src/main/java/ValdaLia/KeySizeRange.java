package ValdaLia;

/** Sizes in bits from min to max in steps of skip; skip 0 means min alone. */
class KeySizeRange {
  final int minBits, maxBits, skipBits;

  KeySizeRange(int minBits, int maxBits, int skipBits) {
    this.minBits = minBits;
    this.maxBits = maxBits;
    this.skipBits = skipBits;
  }

  boolean contains(int bits) {
    if (skipBits == 0)
      return bits == minBits;
    return bits >= minBits && bits <= maxBits && (bits - minBits) % skipBits == 0;
  }
}
