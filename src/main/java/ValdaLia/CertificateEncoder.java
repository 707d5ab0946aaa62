/*
 * Encodes and incrementally decodes an ASN.1 sequence made of a version, an algorithm, a key, two
 * optional tagged elements and a trailing element. encode writes the children into a temporary
 * writer in that order, wraps them under the sequence tag and copies the result out. decodeContent
 * walks the same order and returns early whenever a child is incomplete or the buffer runs out.
 * The two flags make sure each optional element's presence is decided only once, by peeking at the
 * next tag.
 */
package ValdaLia;

class CertificateEncoder extends Asn1Element {
  Asn1Integer version = new Asn1Integer();
  Asn1AlgorithmElement algorithm = new Asn1AlgorithmElement();
  Asn1KeyElement key = new Asn1KeyElement();
  Asn1ContextElement optionalFirst = new Asn1ContextElement();
  Asn1OptionalElement optionalSecond = new Asn1OptionalElement();
  Asn1TrailingElement lastElement = new Asn1TrailingElement();
  /**
   * Set once the tag after the key has been examined, so a later decodeContent call does not
   * decide again whether the first optional element is present.
   */
  private boolean flag1Read = false;
  private boolean flag2Read = false;

  public CertificateEncoder() {
    tag = 48;
    optionalFirst.tag = 160;
    optionalSecond.setPresent(false);
  }
  
  public CertificateEncoder(RsaKey rsa) {
    this.key = new Asn1KeyElement(rsa);
    tag = 48;
    optionalFirst.tag = 160;
    optionalSecond.setPresent(false);
  }

  @Override
  public void encode(Asn1Writer writer) throws ResponseException {
    Asn1Writer content = new Asn1Writer();

    // Build certificate
    version.value = 1;
    version.encode(content);
    algorithm.encode(content);
    key.encode(content);

    // Write flag1 and contents
    if (optionalFirst.isPresent()) {
      optionalFirst.setTag(160);
      optionalFirst.encode(content);
    }

    // Write flag2 and contents
    if (optionalSecond.isPresent()) {
      optionalSecond.setTag(161);
      optionalSecond.encode(content);
    }

    lastElement.encode(content);

    // Build sequence
    content.wrap(tag);

    // Write to the output
    writer.write(content.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] buffer, int index) {
    int position = version.decode(buffer, index);
    if (!version.complete) {
      return position;
    }

    position = algorithm.decode(buffer, position);
    if (!algorithm.complete) {
      return position;
    }

    position = key.decode(buffer, position);
    if (!key.complete) {
      return position;
    }

    if (!flag1Read) {
      // With no byte left to peek at, presence cannot be decided yet, so the flag stays unset and
      // the position is returned as is.
      if (position >= buffer.length) {
        return position;
      }
      readFirstFlag(buffer, position);
    }

    if (optionalFirst.isPresent()) {
      position = optionalFirst.decode(buffer, position);
      if (!optionalFirst.complete) {
        return position;
      }
    }

    if (!flag2Read) {
      if (position >= buffer.length) {
        return position;
      }
      readSecondFlag(buffer, position);
    }

    if (optionalSecond.isPresent()) {
      position = optionalSecond.decode(buffer, position);
      if (!optionalSecond.complete) {
        return position;
      }
    }

    position = lastElement.decode(buffer, position);
    if (!lastElement.complete) {
      return position;
    }

    return finishDecode(buffer, position);
  }

  private void readFirstFlag(byte[] buffer, int index) {
    // The peek leaves position unchanged, so when the tag matches, the element is then decoded
    // from this same index.
    if (peekTag(buffer, index) == 160) {
      optionalFirst.setPresent(true);
    }
    else {
      optionalFirst.setPresent(false);
    }

    flag1Read = true;
  }

  private void readSecondFlag(byte[] buffer, int index) {
    if (peekTag(buffer, index) == 161) {
      optionalSecond.setPresent(true);
    }
    else {
      optionalSecond.setPresent(false);
    }

    flag2Read = true;
  }

}
