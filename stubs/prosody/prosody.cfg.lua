-- XMPP server for the chat: Debian's Prosody, started by the tests and the start command with
-- DATA replaced by a folder under target/. No certificate, so no STARTTLS: the app signs in
-- with SASL PLAIN over the plain connection.
pidfile = "DATA/prosody.pid"
data_path = "DATA"
certificates = "DATA"
run_as_root = true
daemonize = false
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_disabled = { "s2s" }
modules_enabled = { "roster", "saslauth", "disco", "ping", "presence", "message", "offline" }
log = { info = "DATA/prosody.log" }
VirtualHost "127.0.0.1"
