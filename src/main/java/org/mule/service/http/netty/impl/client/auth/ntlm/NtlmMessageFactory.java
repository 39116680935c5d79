package org.mule.service.http.netty.impl.client.auth.ntlm;

import static jcifs.ntlmssp.NtlmFlags.NTLMSSP_NEGOTIATE_NTLM;
import static jcifs.ntlmssp.NtlmFlags.NTLMSSP_NEGOTIATE_OEM;
import static jcifs.ntlmssp.NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE;
import static jcifs.ntlmssp.NtlmFlags.NTLMSSP_REQUEST_TARGET;

import java.io.IOException;
import java.security.GeneralSecurityException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * Makes the NTLM messages a client sends: the type 1 (negotiate) message and, from the server's type 2 (challenge) message,
 * the type 3 (authenticate) message.
 */
public class NtlmMessageFactory {

  /**
   * Offers both Unicode and OEM strings so the server picks the encoding, and asks the server to
   * name its target in the type 2 message.
   */
  private static final int TYPE_1_FLAGS =
      NTLMSSP_NEGOTIATE_UNICODE | NTLMSSP_NEGOTIATE_OEM | NTLMSSP_REQUEST_TARGET | NTLMSSP_NEGOTIATE_NTLM;

  private final String domain;
  private final String workstation;
  private final String user;
  private final String password;

  public NtlmMessageFactory(String domain, String workstation, String user, String password) {
    this.domain = domain;
    this.workstation = workstation;
    this.user = user;
    this.password = password;
  }

  /**
   * @return the type 1 message, the same for every call.
   */
  public byte[] createType1Message() {
    return new Type1Message(TYPE_1_FLAGS, domain, workstation).toByteArray();
  }

  /**
   * @param type2 the server's type 2 message.
   * @return the type 3 message answering it.
   */
  public byte[] createType3Message(byte[] type2) throws GeneralSecurityException, IOException {
    // Parsed once; the type 3 response and its flags both come from this challenge.
    Type2Message challenge = new Type2Message(type2);
    // With no domain given, the type 3 message carries an empty one.
    return new Type3Message(challenge, password, domain == null ? "" : domain, user, workstation,
                            Type3Message.getDefaultFlags(challenge))
        .toByteArray();
  }
}
