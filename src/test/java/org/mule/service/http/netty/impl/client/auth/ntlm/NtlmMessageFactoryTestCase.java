/*
 * Exercises the NTLM message factory. The Type 1 message must come out byte-identical across calls
 * and across instances built with the same settings. The Type 3 message built from a fixed Type 2
 * challenge is parsed back with jcifs so that its domain, workstation and user fields can be
 * compared with the inputs.
 */
package org.mule.service.http.netty.impl.client.auth.ntlm;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import jcifs.ntlmssp.Type3Message;

import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class NtlmMessageFactoryTestCase extends AbstractMuleTestCase {

  private static final String TEST_DOMAIN = "someDomain";
  private static final String TEST_WORKSTATION = "workstation";
  private static final String TEST_USERNAME = "username";
  private static final String TEST_PASSWORD = "suo5fUes6lzF9yra0bf";
  private static final String TYPE_2_CHALLENGE_BASE64 = "TlRMTVNTUAACAAAAAAAAACgAAAABggAAU3J2Tm9uY2UAAAAAAAAAAA==";
  /**
   * Decoded once when the class loads, and the same raw challenge bytes are fed to every Type 3
   * test.
   */
  private static final byte[] TYPE_2_MESSAGE_RAW = Base64.getDecoder().decode(TYPE_2_CHALLENGE_BASE64);

  @Test
  public void generateType1AlwaysReturnTheSame() {
    NtlmMessageFactory ntlmMessageFactory = new NtlmMessageFactory(TEST_DOMAIN, TEST_WORKSTATION, TEST_USERNAME, TEST_PASSWORD);
    byte[] first = ntlmMessageFactory.createType1Message();
    byte[] second = ntlmMessageFactory.createType1Message();
    NtlmMessageFactory anotherFactory = new NtlmMessageFactory(TEST_DOMAIN, TEST_WORKSTATION, TEST_USERNAME, TEST_PASSWORD);
    byte[] third = anotherFactory.createType1Message();

    // Hamcrest equality compares arrays element by element, so these assertions check content, not
    // identity.
    assertThat(second, is(first));
    assertThat(third, is(first));
  }

  @Test
  public void generateType3HasTheSpecifiedFields() throws GeneralSecurityException, IOException {
    NtlmMessageFactory ntlmMessageFactory = new NtlmMessageFactory(TEST_DOMAIN, TEST_WORKSTATION, TEST_USERNAME, TEST_PASSWORD);
    byte[] type3MessageRaw = ntlmMessageFactory.createType3Message(TYPE_2_MESSAGE_RAW);
    // Round-trips the raw bytes through the jcifs Type3Message parser, so the fields are read back
    // the way the library itself decodes them.
    Type3Message type3Message = new Type3Message(type3MessageRaw);

    assertThat(type3Message.getDomain(), is(TEST_DOMAIN));
    assertThat(type3Message.getWorkstation(), is(TEST_WORKSTATION));
    assertThat(type3Message.getUser(), is(TEST_USERNAME));
  }

  @Test
  public void generateType3WithoutDomainHasAnEmptyDomain() throws GeneralSecurityException, IOException {
    // A null domain is accepted by the constructor, and the resulting Type 3 message carries an
    // empty string in its domain field rather than null.
    NtlmMessageFactory ntlmMessageFactory = new NtlmMessageFactory(null, TEST_WORKSTATION, TEST_USERNAME, TEST_PASSWORD);
    Type3Message type3Message = new Type3Message(ntlmMessageFactory.createType3Message(TYPE_2_MESSAGE_RAW));

    assertThat(type3Message.getDomain(), is(""));
  }
}
