/*
 * Opens an encrypted tunnel to a server for a web page's domain and returns the local address the
 * caller uses to send and receive data through it. createTunnel checks the destination id, derives
 * the tunnel host from the request origin, finds that host's tunnel server in system properties,
 * and then picks a key source by session type: a password-protected key store or an ID card. Each
 * path builds an STPV1 client handshake from shared pieces (trusted roots, a random cipher choice,
 * a host-name check on the server certificate and a finish-message exchange) and opens the tunnel.
 * setProvider must run first, because it fills keyUtils and tunnelRoots, which the handshakes use.
 */
package uz.yt.eimzo.kernel.plugin.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.tunnel.json.JsonTunnelAddressResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.PINCodeHandler;
import uz.yt.eimzo.kernel.spi.plugin.PasswordHandler;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.tunnel.client.Client;
import uz.yt.eimzo.tunnel.client.TunnelInfo;
import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.common.protocol.X509TrustedCertificateProvider;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

public class TunnelPlugin extends AbstractPlugin {

	/**
	 * Logger shared by every instance; failures are logged here and also turned into JSON error
	 * responses.
	 */
	private final static Logger LOG = Logger.getLogger(TunnelPlugin.class.getName());

	/**
	 * Built in setProvider from the current provider; null until then, so the key-store path
	 * depends on setProvider having run.
	 */
	private KeyUtils keyUtils;
	/**
	 * Trusted roots handed to every X509TrustedCertificateProvider; setProvider adds the built-in
	 * root, and each call to it appends one more entry.
	 */
	List<X509Certificate> tunnelRoots = new LinkedList<>();
	/**
	 * Base64 DER of the built-in tunnel root certificate, parsed in setProvider.
	 */
	private static String TUNNEL_ROOT =
			"MIIBnDCCAUQCCQDLsSUwUNtgDzAPBgsqhlwDDwEBAgICAgUAMFAxHjAcBgNVBAMMFUUtSU1aT"
			+ "yBUdW5uZWwgUm9vdCBDQTEhMB8GA1UECgwYRFVLIFlhbmdpIHRleG5vbG9naXlhbGFyMQswCQY"
			+ "DVQQGEwJVWjAgFw0yMzAyMDcwNjU5NThaGA8yMDYzMDIwNzA2NTk1OFowUDEeMBwGA1UEAwwV"
			+ "RS1JTVpPIFR1bm5lbCBSb290IENBMSEwHwYDVQQKDBhEVUsgWWFuZ2kgdGV4bm9sb2dpeWFsYXI"
			+ "xCzAJBgNVBAYTAlVaMGAwGQYJKoZcAw8BAQIBMAwGCiqGXAMPAQECAQEDQwAEQBMMuGXnAJYZH"
			+ "c+Baz4ZgsEa9b7pCNFAlAicQJ8EP4uhXeBkBj2u7Hkx9U9AVJcoUnl7XXLCsCwm2TIqufpAn6M"
			+ "wDwYLKoZcAw8BAQICAgIFAANBAJVwaDgt11ZQk4YVVpQo8/Nom/vp5QN6B9LO34QMWHGGqqi7N"
			+ "R+fNpG1iXJU6oKehxNNppCfA13jmWD/acWfRB4=";

	public TunnelPlugin() {
		super("tunnel", "Плагин для установки зашифрованное соединения с сервером по алг.шифрования ГОСТ-28147");
	}

	@Override
	public void setProvider(Provider provider) {
		// Stores the provider in the base class first, so the provider field used later in the
		// handshakes is set before anything is derived from it.
		super.setProvider(provider);

		this.keyUtils = new KeyUtils(provider);

		// add tunnel roots
		try {
			// Decodes TUNNEL_ROOT and converts it with this provider, so certificates using the
			// provider's algorithms can be parsed and later checked against it.
			this.tunnelRoots.add(
					new JcaX509CertificateConverter()
						.setProvider(provider)
						.getCertificate(new X509CertificateHolder(Base64.decode(TUNNEL_ROOT))));

		} catch (Throwable t) {
			LOG.log(Level.WARNING, t.getMessage(), t);
			// A root that fails to parse is rethrown rather than skipped, so setProvider fails
			// instead of leaving the plugin without a trusted root.
			throw new RuntimeException(t.getMessage(), t);
		}

	}

	/**
	 * Single SecureRandom shared by the handshakes and by the cipher and mode picks in the params
	 * provider.
	 */
	private Random random = new SecureRandom();

	@Func(name = "create_tunnel", desc = "Создать зашифрованного соединения с сервером и вернуть TCP-порт для приема/передачи данных")
	public JsonResponse createTunnel(
			@Arg(name = "dst_id", desc = "Идентификатор адреса назначения (настраивается на сервере)")
			String dst_id,
			@Arg(name = "id", desc = "Идентификатор ключа для генерации общего секретного ключа шифрования (полученный из фукнции других плагинов)")
			String id) {

		// The destination id is sent as one byte in the handshake params, so only 0 to 255 are
		// accepted; "abc", "-1" or "256" all end in error -1024.
		int dstId;
		try {
			dstId = Integer.parseInt(dst_id);
			if (dstId < 0 || dstId > 255) {
				throw new IllegalArgumentException();
			}
		} catch (Throwable t) {
			return new JsonFailResponse(-1024, "Параметр dst_id принимает значение от 0 до 255.");
		}

		// Origin of the calling page as supplied by the context provider; the tunnel host is
		// derived from it.
		String origin = this.contextProvider.getContextValue("origin");
		if (origin == null || origin.isEmpty()) {
			return new JsonFailResponse(-1025, "Не удалось идентифицировать домен.");
		}

		if (origin.equals("file://") || origin.equals("null")) {
			origin = "localhost:80";
		}
		final URI uri;
		try {
			uri = URI.create(origin);
		} catch (Throwable t) {
			return new JsonFailResponse(-1026, "Не удалось определить домен.");
		}

		String tunnelHost = uri.getHost() == null ? "localhost" : uri.getHost();

		// Null when no system property maps this host to a tunnel server; the caller then gets
		// -1027.
		InetSocketAddress tunnelSocketAddress = this.getTunnelServerSocketAddress(tunnelHost);
		if (tunnelSocketAddress == null) {
			return new JsonFailResponse(-1027, "Не удалось определить IP-адрес и TCP-порт туннеля для домена " + tunnelHost + ".");
		}

		// Session data and type are both looked up by the key id; a null type means the id is
		// unknown, and the handshake paths later read the key-store entries from sessionData.
		final SessionData sessionData = sessionManager.getSessionData(id);
		final SessionManager.Type type = sessionManager.getSessionDataType(id);

		if (type == null) {
			return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
		}

        // Accepts the server certificate only if one of its general names is exactly equal to
        // tunnelHost; the comparison is String.equals, so case and any trailing characters must
        // match.
        PeerCertificateVerifier peerCertificateVerifier = new PeerCertificateVerifier() {
            @Override
            public void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws Exception {
                for (String gn : generalNames) {
                    if (tunnelHost.equals(gn)) {
                        return;
                    }
                }
                throw new Exception("Несоответствующий сертификат туннела к домену " + tunnelHost);
            }
        };

		// finish message handler
		FinishMessageHandler<STPV1Params> finishMessageHandler = new FinishMessageHandler<STPV1Params>() {
			@Override
			public void handle(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement) throws Exception {
				// read
				Message m = read(ios.getInputStream());
				if (m.getCode() != 0) {
					throw new Exception("Ошибка установления туннеля: " + m.getMessage());
				}
				// write
				write(ios.getOutputStream(), (byte) 0, "Success");
			}
		};

		// Ignores the peer's params and picks a cipher engine and mode uniformly at random;
		// nextInt(n) gives an index from 0 to n-1. The key exchange is fixed, and the destination
		// id travels as the single extra byte, so for 200 the byte holds 0xC8.
		STVP1ParamsProvider paramsProvider = new STVP1ParamsProvider() {
			@Override
			public STPV1Params get(Context context, STPV1Params peerParams) throws Exception {
				CipherEngine ce = CipherEngine.values()[random.nextInt(CipherEngine.values().length)];
				Mode m = Mode.values()[random.nextInt(Mode.values().length)];
				return new STPV1Params(KeyExchange.ECDH_SHA256_X, ce, m, new byte [] { (byte) dstId });
			}
		};


		// Software key stores: the password dialog's handler loads the key, runs the handshake and
		// stores its outcome in resp[0], a one-slot array because the anonymous handler cannot
		// assign a local variable.
		if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
			try {
				JsonResponse[] resp = new JsonResponse[1];
				String password = askKeyPassword(
						"Пароль ключа",
						"<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
						sessionData,
						false,
						true,
						new PasswordHandler() {

							// Returns false only for a wrong password, after a warning; any other
							// outcome, success or error, returns true with resp[0] set.
							@Override
							public boolean handle(String password) {
								try {
									final CertificateKeyInfo cki;
									try {
										// A PKCS12 file is reopened from its path and unlocked
										// with the entered password; the other store type is
										// already held in the session and only the key entry needs
										// the password.
										if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
											KeyStore keyStore = KeyStore.getInstance("PKCS12");
											try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
												keyStore.load(fis, password.toCharArray());
											}
											String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
											cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
										} else {
											cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
										}
									} catch (IOException e) {
										// Only an IOException with exactly this message is treated
										// as a wrong password; any other I/O error is rethrown to
										// the outer catch and reported as an error response.
										if ("keystore password was incorrect".equals(e.getMessage())) {
											JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание",
										                JOptionPane.WARNING_MESSAGE);
											return false;
										}
										throw e;
									} catch (UnrecoverableKeyException e) {
										JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание",
								                JOptionPane.WARNING_MESSAGE);
										return false;
									}

								    STPV1ClientHandshake clientHandshake =
											new STPV1ClientHandshake(
													provider,
													random,
													new X509TrustedCertificateProvider(tunnelRoots),
													paramsProvider,
													new SharedKeyGenerator() {

														// The client presents the certificate of the
														// unlocked key and derives the shared secret from
														// that key's private part and the server
														// certificate.
														@Override
														public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
															return cki.getCertificate();
														}

														@Override
														public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) {
															return CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), peerCertificate, keyExchange);
														}
													},
													finishMessageHandler,
													peerCertificateVerifier);

								    // connect to tunnel server
								    Client client = new Client();
								    // This path connects without a proxy and with a 10 second
								    // connect timeout; the ID card paths use the plain
								    // Socket(host, port) constructor instead.
								    Socket serverSocket = new Socket(Proxy.NO_PROXY);
								    serverSocket.connect(tunnelSocketAddress, 10000);
								    TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
								    // The proxy address is the local endpoint the caller will talk
								    // to; an InetSocketAddress is split into host and port, and
								    // any other address type is passed on as its string form.
								    if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
								    	InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
								    	resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
								    } else {
								    	resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
								    }



								    return true;
								} catch (Throwable t) {
									LOG.log(Level.SEVERE, name, t);
									// An error does not replace a response already stored in
									// resp[0].
									if (resp[0] == null) {
										resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
									}
									return true;
								}
							}

						});

				// A null password means the dialog was cancelled, which is reported as -5000
				// instead of resp[0].
				if (password == null) {
					return new JsonFailResponse(-5000, "Ввод пароля отменен");
				}

				return resp[0];
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		} else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
			try {
				JsonResponse[] resp = new JsonResponse[1];
				// Starts true, so the PIN dialog is shown unless the saved-PIN attempt below gets
				// as far as a validated PIN.
				boolean[] showPinCodeDialog = new boolean [] { true };
				List<String> readers = IDCardPlugin.listCardTerminals();
				// with a single reader, first try the saved PIN code without asking the user
				if (readers.size() == 1) {
					String readerName = readers.get(0);
					IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {

						@Override
						public boolean run(
								byte[] atr,
								byte[] cplc,
								EImzoApplet applet)
										throws CardException, ISO7816Exception {
							try {
								// Any card that is not personalized falls through to the dialog.
								if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
									showPinCodeDialog[0] = true;
									return false;
								}

								// With 3 or fewer PIN tries left a saved PIN is not tried, so a
								// stale saved PIN cannot use up the last attempts; the user is
								// asked instead.
								if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
									showPinCodeDialog[0] = true;
									return false;
								}

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								applet.readFile(FileType.SERIAL_NUMBER, baos);
								// The applet's serial number file, hex encoded, is the key under
								// which PIN codes are saved and looked up.
								String certSN = Hex.toHexString(baos.toByteArray());

								String pinCode = IDCardPlugin.getSavedPINCode(certSN);
								if (pinCode == null) {
									showPinCodeDialog[0] = true;
									return false;
								}

								try {
									// A rejected saved PIN returns to the dialog rather than
									// failing the call.
									applet.validatePIN(pinCode);
								} catch (InvalidUserPINException pe) {
									showPinCodeDialog[0] = true;
									return false;
								}

								// From here on the PIN dialog is skipped, even if the handshake
								// below fails; that error is then the answer.
								showPinCodeDialog[0] = false;

								PKI pki = new PKI(applet, provider);
								X509CertificateHolder cert = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
								X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);

								STPV1ClientHandshake clientHandshake =
										new STPV1ClientHandshake(
												provider,
												random,
												new X509TrustedCertificateProvider(tunnelRoots),
												paramsProvider,
												new SharedKeyGenerator() {

													@Override
													public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
														return certificate;
													}

													@Override
													public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception {
														// On the card path the server's public key is turned
														// into X/Y bytes and the shared secret is computed
														// by the applet, not from a private key object in
														// memory.
														byte[] xy = pki.makeXYFromPublicKey(peerCertificate.getPublicKey());
														return applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
													}
												},
												finishMessageHandler,
												peerCertificateVerifier);

								// connect to tunnel server
							    Client client = new Client();
							    Socket serverSocket = new Socket(tunnelSocketAddress.getHostString(), tunnelSocketAddress.getPort());
							    TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
							    if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
							    	InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
							    	resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
							    } else {
							    	resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
							    }

							    return true;
							} catch (Throwable t) {
								JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
								// Errors before PIN validation leave resp[0] empty so the dialog
								// takes over; after it, the error becomes the answer and the
								// dialog is skipped.
								if (!showPinCodeDialog[0]) resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
								return false;
							}
						}
					});
				}

				if (showPinCodeDialog[0]) {
					// Each PIN entered runs the whole card sequence on the chosen device: read
					// serial, validate PIN, read certificate, handshake, open tunnel.
					PINCodeInfo pinCodeInfo = askIDCardPINCode(new PINCodeHandler() {

						@Override
						public boolean handle(PINCodeInfo pinCodeInfo) {
							try {

								boolean handled = IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {

									@Override
									public boolean run(
											byte[] atr,
											byte[] cplc,
											EImzoApplet applet)
													throws CardException, ISO7816Exception {
										try {
											// The entered PIN characters become a String, which is
											// what validatePIN and savePINCode take.
											String pinCode = new String(pinCodeInfo.getPincode());

											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											applet.readFile(FileType.SERIAL_NUMBER, baos);
											String certSN = Hex.toHexString(baos.toByteArray());

											applet.validatePIN(pinCode);

											PKI pki = new PKI(applet, provider);
											X509CertificateHolder cert = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
											X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);

											STPV1ClientHandshake clientHandshake =
													new STPV1ClientHandshake(
															provider,
															random,
															new X509TrustedCertificateProvider(tunnelRoots),
															paramsProvider,
															new SharedKeyGenerator() {

																@Override
																public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
																	return certificate;
																}

																@Override
																public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception {
																	byte[] xy = pki.makeXYFromPublicKey(peerCertificate.getPublicKey());
																	return applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
																}
															},
															finishMessageHandler,
															peerCertificateVerifier);

											// connect to tunnel server
										    Client client = new Client();
										    Socket serverSocket = new Socket(tunnelSocketAddress.getHostString(), tunnelSocketAddress.getPort());
										    TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
										    if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
										    	InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
										    	resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
										    } else {
										    	resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
										    }

										    // The PIN is saved only after the tunnel has opened,
										    // so a PIN is stored only when it validated and the
										    // handshake succeeded.
										    IDCardPlugin.savePINCode(certSN, pinCode);

										    return true;
										} catch (InvalidUserPINException pe) {
											// Zero tries remaining means the PIN is blocked, and
											// the message says re-personalization is needed;
											// otherwise the warning shows how many tries are left.
											if (pe.getTriesRemaining() == 0) {
												JOptionPane.showMessageDialog(null,
														"PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.",
														"Внимание",
														JOptionPane.ERROR_MESSAGE);
											} else {
												JOptionPane.showMessageDialog(null,
														"PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.",
														"Внимание",
														JOptionPane.WARNING_MESSAGE);
											}
											return false;
										} catch (Throwable t) {
											JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
											return false;
										}
									}
								});

								// Passes on the card command's result: false after a PIN or card
								// error shown to the user, true once resp[0] holds the tunnel
								// address.
								return handled;
							} catch (Throwable t) {
								LOG.log(Level.SEVERE, name, t);
								// Failures outside the card callback, such as opening the reader,
								// end the dialog with an error response.
								resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
								return true;
							}
						}
					});
					// A null PINCodeInfo means the PIN dialog was cancelled, reported as -5001.
					if (pinCodeInfo == null) {
						return new JsonFailResponse(-5001, "Операция отменена");
					}
				}

				return resp[0];

			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		} else {
			// Session types other than the three handled above cannot be used for a tunnel and get
			// -1015.
			return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
		}
	}

	// looks up system properties "tunnel.<hex-encoded domain>" = "<host>:<port>"
	private InetSocketAddress getTunnelServerSocketAddress(String host) {
		// Scans every system property; only keys with exactly one dot after "tunnel" are used.
		Properties p = System.getProperties();
		for (Map.Entry<Object, Object> e: p.entrySet()) {
			String key = e.getKey().toString();
			if (key.startsWith("tunnel.")) {
				String[] cols = key.split("\\.");
				if (cols.length == 2) {
					try {
						// Hex encoding removes the domain's dots, so the key has two parts; for
						// host "localhost" the key is "tunnel.6c6f63616c686f7374".
						String domain = new String(Hex.decode(cols[1]));
						if (host.equals(domain)) {
							String[] ipport = e.getValue().toString().split("\\:");
							if (ipport.length != 2) {
								continue;
							}
							return new InetSocketAddress(ipport[0], Integer.parseInt(ipport[1]));
						}
					} catch (Throwable t) {
						// Bad hex or a non-numeric port is logged and skipped, so a later matching
						// property can still be used.
						LOG.log(Level.WARNING, "Failed to get tunnel socket address for {0}: {1}", new Object[] {host, t.getMessage()});
					}
				}
			}
		}
		// Null tells createTunnel that no tunnel server is configured for this host.
		return null;
	}

}
