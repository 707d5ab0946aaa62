package ValdaLia;

/**
 * DER SEQUENCE (tag 48, 0x30) of version, algorithm, key, optional [0] (160) and [1] (161) context
 * elements, and a trailing element.
 */
class CertificateEncoder extends Asn1Element {
  Asn1Integer version = new Asn1Integer();
  Asn1AlgorithmElement algorithm = new Asn1AlgorithmElement();
  Asn1KeyElement key = new Asn1KeyElement();
  Asn1ContextElement optionalFirst = new Asn1ContextElement();
  Asn1OptionalElement optionalSecond = new Asn1OptionalElement();
  Asn1TrailingElement lastElement = new Asn1TrailingElement();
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
    int temp = index;
    temp = version.decode(buffer, temp);
    if (!version.complete) {
      return temp;
    }

    temp = algorithm.decode(buffer, temp);
    if (!algorithm.complete) {
      return temp;
    }

    temp = key.decode(buffer, temp);
    if (!key.complete) {
      return temp;
    }

    if (!flag1Read) {
      // With no byte left to peek at, wait for more data before deciding whether the optional
      // element is present.
      if (temp >= buffer.length) {
        return temp;
      }
      readFirstFlag(buffer, temp);
    }

    if (optionalFirst.isPresent()) {
      temp = optionalFirst.decode(buffer, temp);
      if (!optionalFirst.complete) {
        return temp;
      }
    }

    if (!flag2Read) {
      if (temp >= buffer.length) {
        return temp;
      }
      readSecondFlag(buffer, temp);
    }

    if (optionalSecond.isPresent()) {
      temp = optionalSecond.decode(buffer, temp);
      if (!optionalSecond.complete) {
        return temp;
      }
    }

    temp = lastElement.decode(buffer, temp);
    if (!lastElement.complete) {
      return temp;
    }

    temp = finishDecode(buffer, temp);

    return temp;
  }

  private void readFirstFlag(byte[] buffer, int index) {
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
