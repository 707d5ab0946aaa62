/*
 * Reads a leading int, then six bitsets in a fixed order into the key's numeric fields, turns any
 * read failure into response error 280, and then calls initialize with the password.
 */
package ValdaLia;

import java.math.BigInteger;

/** Stores a private RSA key. */
class RsaPrivateKey extends RsaKey {

	public RsaPrivateKey(byte[] keyBytes, String password) {
		try {
			PacketBuffer buffer = new PacketBuffer(keyBytes);
			buffer.readInt(); // Leading int value is not used.
			// Signum 1 makes each bitset an unsigned magnitude, so a leading high bit never yields
			// a negative value.
			modulus = new BigInteger(1, buffer.readBitset());
			publicExponent = new BigInteger(1, buffer.readBitset());
			privateExponent = new BigInteger(1, buffer.readBitset());
			coefficient = new BigInteger(1, buffer.readBitset());
			primeP = new BigInteger(1, buffer.readBitset());
			primeQ = new BigInteger(1, buffer.readBitset());
		} catch (Exception ex) {
			throw new ResponseException(280, "Error decoding key: password was incorrect.");
		}

		// This call sits outside the try block, so its exceptions are not converted into error
		// 280.
		initialize(password);
	}
}
