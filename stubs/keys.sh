#!/bin/bash
# Stand-in key material: makes the files in stubs/keys with keytool (they are shipped; run this to renew them).
#   server.jks          the stand-in server's TLS and envelope-signing key, CN=localhost
#   truststore.jks      the server's certificate, for the program's JVM (-Djavax.net.ssl.trustStore=...)
#   trusted.clientcerts a user key store as the program reads it on Linux (JKS, store password = key password):
#                       "signer" with the digitalSignature key usage, "other" without it
# Every password is changeit.
set -e
cd "$(dirname "$0")/keys"
rm -f server.jks truststore.jks trusted.clientcerts
gen() { keytool -genkeypair -storetype JKS -storepass changeit -keypass changeit -keyalg RSA -keysize 2048 -validity 36500 "$@"; }
gen -keystore server.jks -alias server -dname CN=localhost
keytool -exportcert -keystore server.jks -storepass changeit -alias server -file server.cer
keytool -importcert -noprompt -keystore truststore.jks -storetype JKS -storepass changeit -alias server -file server.cer
rm server.cer
gen -keystore trusted.clientcerts -alias signer -dname "CN=Test Signer, O=Stand-in" -ext KeyUsage=digitalSignature,keyEncipherment
gen -keystore trusted.clientcerts -alias other -dname "CN=Other User, O=Stand-in" -ext KeyUsage=keyEncipherment
