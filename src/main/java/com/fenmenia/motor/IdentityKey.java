package com.fenmenia.motor;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

// La llave con que un jugador demuestra quién es: firma el desafío que le manda la sala.

final class IdentityKey {

	private IdentityKey() {
	}

	/**
	 * The token is the player's public key (EC, X.509 encoding) with a varint length in front, then
	 * its SHA256withECDSA signature of the challenge. Returns the key in base64url without padding,
	 * which is the player's id; a token that doesn't check out throws.
	 */
	static String verifyToken(byte[] token, byte[] challenge) {
		ByteReader reader = new ByteReader(token);
		byte[] encodedKey = reader.readBytes(reader.readVarInt());
		byte[] signature = reader.readRemaining();
		try {
			PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encodedKey));
			Signature verifier = Signature.getInstance("SHA256withECDSA");
			verifier.initVerify(key);
			verifier.update(challenge);
			if (!verifier.verify(signature)) throw new IllegalStateException("la firma no es de esa llave");
		} catch (GeneralSecurityException error) {
			throw new IllegalStateException("la llave no se entiende: " + error.getMessage(), error);
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(encodedKey);
	}
}
