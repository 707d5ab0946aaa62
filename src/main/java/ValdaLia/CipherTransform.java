package ValdaLia;

public interface CipherTransform {
  byte[] doFinal(byte[] data, int offset, int count);
}
