/*
 * Turns JSON function calls into reflective calls on a plugin subclass, and gives that subclass
 * dialog helpers for passwords, PIN codes and card readers. The constructor scans the concrete
 * subclass for @Func methods and records them, with their parameter descriptions, as
 * FuncDef/ArgDef entries. process parses a call with Gson, matches it through findFuncDef, checks
 * the required arguments and invokes the method; getApiDoc renders the same registry as JSON text.
 * The provider, notifier, session manager and context provider are injected through setters after
 * construction, and the dialog helpers only call the notifier when it is non-null. Passwords are
 * cached in SessionData under reserved keys with an expiry timestamp.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.CKCPINCodeDialogController;
import uz.yt.eimzo.kernel.gui.controller.ChooseReaderController;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.PINCodeFrameController;
import uz.yt.eimzo.kernel.gui.controller.PasswordFrameController;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.NotifyType;
import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.PasswordInfo;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.DebugUtils;

/**
 * Base class for plugin implementation.
 * <p>
 * Plugins extend this class. Creates plugin functions during
 * initialization and provides helper methods to the plugin and functions
 * implementation. Processes incoming {@link JsonFunctionCall} and returns
 * {@link JsonResponse}.
 * 
 */
public class AbstractPlugin implements Plugin {

	/**
	 * plugin name
	 */
	protected String name;

	/**
	 * plugin description
	 */
	protected String description;
	
	/**
	 * Crypto provider for cryptographic operations
	 */
	protected Provider provider;

	/**
	 * Notifier for displaying messages to user
	 */
	protected Notifier notifier;
	
	/**
	 * Session manager
	 */
	protected SessionManager sessionManager;
	
	/**
	 * Provides application context
	 */
	protected ContextProvider contextProvider;

	/**
	 * date format for gson
	 */
	protected String dateFormat = "yyyy.MM.dd HH:mm:ss";

	/**
	 * Gson tool
	 */
	private final Gson gson;
	
	/**
	 * Static, so one setting covers every plugin instance; when true, process renames a call aimed
	 * at plugin "pfx" to "idcard" before matching, so only a plugin whose name is "idcard" will
	 * accept it.
	 */
	public static boolean FORCE_ID_CARD_INSTEAD_PFX = false;

	/**
	 * plugin function definition
	 */
	class FuncDef {
		String name;
		String version;
		String description;
		Method method;
		/**
		 * Holds one entry per method parameter, in declaration order; findFuncDef compares its
		 * size to the call's argument count and process looks up entries by argument position.
		 */
		List<ArgDef> args;

		public FuncDef(String name, String version, String description, Method method) {
			super();
			this.name = name;
			this.version = version;
			this.description = description;
			this.method = method;
			args = new LinkedList<ArgDef>();
		}
	}

	/**
	 * plugin function argument definition
	 */
	class ArgDef {
		String name;
		String description;
		/**
		 * When false, process rejects a null or blank argument at this position before invoking.
		 */
		boolean optional;

		public ArgDef(String name, String description, boolean optional) {
			super();
			this.name = name;
			this.description = description;
			this.optional = optional;
		}
	}

	/**
	 * Functions of plugin those can be called with incoming
	 * {@link JsonFunctionCall}
	 */
	private final List<FuncDef> funcDefs;

	/**
	 * Creates plugin with given name and description and registers customized
	 * methods (functions) that can be called with {@link JsonFunctionCall}.
	 * Customized method must return {@link JsonResponse} and must be annotated
	 * with {@link Func} annotation. Parameters of the method may be described
	 * with {@link Arg} annotation; unannotated ones get default names.
	 * 
	 * @param name
	 *            name of plugin
	 * @param description
	 *            description of plugin
	 */
	public AbstractPlugin(String name, String description) {
		super();
		this.name = name;
		this.description = description;
		// Field initializers run before this body, so Gson always uses the default dateFormat; a
		// subclass that changes dateFormat in its own constructor does so after gson is built.
		gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().setDateFormat(dateFormat).create();
		funcDefs = new LinkedList<FuncDef>();

		// getDeclaredMethods sees only methods declared in the runtime class itself, so @Func
		// methods inherited from an intermediate superclass are not registered.
		Method[] methods = this.getClass().getDeclaredMethods();
		for (Method method : methods) {
			// The return type must be exactly JsonResponse; a method declared to return a subtype
			// is skipped.
			if (method.getReturnType().equals(JsonResponse.class)) {
				if (method.isAnnotationPresent(Func.class)) {
					Func func = method.getAnnotation(Func.class);
					String funcName = func.name().isEmpty() ? method.getName() : func.name();
					FuncDef funcDef = new FuncDef(funcName, func.version(), func.desc(), method);
					funcDefs.add(funcDef);

					Annotation[][] paramAnnots = method.getParameterAnnotations();
					int paramIndex = 0;
					for (Annotation[] annotations : paramAnnots) {
						// Parameters without @Arg are named by position and are required; e.g.
						// method f(String a, @Arg(name="x", optional=true) String b) yields args
						// p0 (required) and x (optional).
						ArgDef arg = new ArgDef("p" + paramIndex, "", false);
						for (Annotation annotation : annotations) {
							if (annotation.annotationType().equals(Arg.class)) {
								arg.name = ((Arg) annotation).name();
								arg.description = ((Arg) annotation).desc();
								arg.optional = ((Arg) annotation).optional();
							}
						}
						funcDef.args.add(arg);
						paramIndex++;
					}
				}
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	@Override
	public void setNotifier(Notifier notifier) {
		this.notifier = notifier;
	}
	
	@Override
	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
	
	@Override
	public void setContextProvider(ContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	/**
	 * Finds corresponding function in registered functions {@link #funcDefs} to
	 * {@link JsonFunctionCall}.
	 * <p>
	 * If the function is not found in the list it returns <b>null</b>.
	 * 
	 * @param call
	 *            incoming function call
	 * @return function definition {@link FuncDef} or null if not found
	 */
	private FuncDef findFuncDef(JsonFunctionCall call) {
		// Null fields are treated as empty strings so the checks below need no null tests; the
		// function version is not trimmed, unlike the other fields.
		String plugin = call.getPlugin() == null ? "" : call.getPlugin().trim();
		String pluginVersion = call.getPluginVersion() == null ? "" : call.getPluginVersion().trim();
		String callName = call.getName() == null ? "" : call.getName().trim();
		String[] arguments = call.getArguments() == null ? new String[0] : call.getArguments();
		String callVersion = call.getVersion() == null ? "" : call.getVersion();
		// An empty plugin name matches any plugin; a non-empty one must equal this plugin's name
		// exactly.
		if (!plugin.isEmpty() && !plugin.equals(getName())) {
			return null;
		}
		// A non-empty pluginVersion must equal the call's function version string; e.g.
		// pluginVersion "1" with version "2" returns null.
		if (!pluginVersion.isEmpty() && !pluginVersion.equals(callVersion)) {
			return null;
		}
		if (callName.isEmpty()) {
			return null;
		}
		for (FuncDef funcDef : funcDefs) {
			// Functions are told apart by name and argument count, so same-named methods with
			// different parameter counts can coexist; the first match in registry order is
			// returned.
			if (funcDef.name.equals(callName) && arguments.length == funcDef.args.size()) {
				// An empty version matches a function of any version; otherwise the versions must
				// be equal.
				if ((!callVersion.isEmpty() && callVersion.equals(funcDef.version)) || callVersion.isEmpty()) {
					return funcDef;
				}
			}
		}
		return null;
	}

	@Override
	public JsonResponse process(String json) throws FunctionException {
		JsonFunctionCall call = gson.fromJson(json, JsonFunctionCall.class);
		
		if (FORCE_ID_CARD_INSTEAD_PFX && call.getPlugin() != null && call.getPlugin().equals("pfx")) {
			call.setPlugin("idcard");
		}
		
		FuncDef funcDef = findFuncDef(call);
		if (funcDef == null) {
			// A null result means this plugin does not handle the call, as opposed to a fail
			// response for a matched call.
			return null;
		}
		try {
			String[] arguments = call.getArguments() == null ? new String[0] : call.getArguments();
			// Indexing funcDef.args by i is in range because findFuncDef matched only definitions
			// with exactly arguments.length entries. E.g. a blank second argument to a function
			// whose p1 is required returns code -1000 with index #1.
			for (int i = 0; i < arguments.length; i++) {
				if (arguments[i] == null || arguments[i].trim().isEmpty()) {
					if (funcDef.args.get(i).optional == false) {
						return new JsonFailResponse(-1000, "Обнаружен недействительный аргумент при вызове функции " + call.getPlugin() + "." + call.getName() + " #" + i);
					}
				}
			}
			// The raw argument array is passed, so the target's parameters must accept Strings; a
			// null array invokes with no arguments, which only a zero-parameter function can
			// match.
			return (JsonResponse) funcDef.method.invoke(this, (Object[]) call.getArguments());
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// Failures are returned as a response rather than thrown; exceptions thrown inside the
			// function arrive here wrapped in InvocationTargetException.
			return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
		}
	}

	@Override
	public String getApiDoc() {
		// A plugin without a description gets no API doc; null is returned instead.
		if (this.description == null || this.description.trim().isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("{").append("\n");
		// Values are appended as they are, with no escaping, and each field is written on its own
		// tab-indented line.
		sb.append("\t").append("\"").append("name").append("\"").append(": ").append("\"").append(this.name).append("\"").append(",").append("\n");
		sb.append("\t").append("\"").append("description").append("\"").append(": ").append("\"").append(this.description).append("\"");
		// The "functions" key is omitted entirely when no @Func methods were registered.
		if (this.funcDefs.isEmpty()) {
			sb.append("\n");
		} else {
			sb.append(",").append("\n");
			sb.append("\t").append("\"").append("functions").append("\"").append(": ").append("[");
			Iterator<FuncDef> funcDefIt = this.funcDefs.iterator();
			while (funcDefIt.hasNext()) {
				FuncDef funcDef = funcDefIt.next();
				sb.append("{").append("\n");
				sb.append("\t\t").append("\"").append("name").append("\"").append(": ").append("\"").append(funcDef.name).append("\"").append(",").append("\n");
				sb.append("\t\t").append("\"").append("version").append("\"").append(": ").append("\"").append(funcDef.version).append("\"").append(",").append("\t\n");
				sb.append("\t\t").append("\"").append("description").append("\"").append(": ").append("\"").append(funcDef.description).append("\"").append(",").append("\n");
				sb.append("\t\t").append("\"").append("arguments").append("\"").append(": ").append("[");
				if (funcDef.args.isEmpty()) {
					sb.append("]").append(",").append("\n");
				} else {
					Iterator<ArgDef> it = funcDef.args.iterator();
					while (it.hasNext()) {
						ArgDef argDef = it.next();
						sb.append("{").append("\n");
						sb.append("\t\t\t").append("\"").append("name").append("\" : ").append("\"").append(argDef.name).append("\",").append("\n");
						// The optional flag is emitted as a quoted string, "true" or "false", not
						// as a JSON boolean.
						sb.append("\t\t\t").append("\"").append("optional").append("\" : ").append("\"").append(argDef.optional).append("\",").append("\n");
						sb.append("\t\t\t").append("\"").append("description").append("\" : ").append("\"").append(argDef.description).append("\"").append("\n");
						// A comma is written only when another argument follows, so the array has
						// no trailing comma; the same pattern is used for functions below.
						sb.append("\t\t").append("}").append(it.hasNext() ? "," : "");
					}
					sb.append("]").append(",").append("\n");
				}
				// Each function entry repeats the owning plugin's name.
				sb.append("\t\t").append("\"").append("plugin").append("\"").append(": ").append("\"").append(this.name).append("\"").append("\n");
				sb.append("\t").append("}").append(funcDefIt.hasNext() ? "," : "");
			}
			sb.append("]").append("\n");
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * The controller's password info is read after getPassword returns; showCheckBox controls
	 * whether the user can ask for a longer save.
	 */
	protected PasswordInfo getPassword(final String title, final String text, final boolean showCheckBox) {
		PasswordFrameController controller = new PasswordFrameController();
		controller.setCheckBoxVisible(showCheckBox);
		controller.getPassword(title, text);
		return controller.getPasswordInfo();
	}

	/**
	 * Returns epoch milliseconds; e.g. minutes = 360 gives a time six hours from now, and a
	 * negative value gives a past time.
	 */
	protected long getTimeAfterMinutes(int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MINUTE, minutes);
		return cal.getTime().getTime();
	}

	/**
	 * Strictly after: at exactly the stored time the password still counts as valid.
	 */
	protected boolean isExpired(final long time) {
		Date now = new Date();
		Date at = new Date(time);
		return now.after(at);
	}

	/**
	 * A cached password with no expiry key never expires; the expiry value must be a Long, as
	 * savePasswordForMinutes stores it.
	 */
	protected String getKeyPassword(final SessionData sessionData) {
		if (sessionData == null) {
			return null;
		}
		if (sessionData.containsKey("$$PASSWORD")) {
			if (sessionData.containsKey("$$PASSWORD_EXPIRES_AT")) {
				Long time = (Long) sessionData.get("$$PASSWORD_EXPIRES_AT");
				if (isExpired(time)) {
					return null;
				}
			}
			return (String) sessionData.get("$$PASSWORD");
		}
		return null;
	}

	/**
	 * Both reserved keys are removed together, so getKeyPassword then returns null until a
	 * password is saved again.
	 */
	protected void expirePassword(final SessionData sessionData) {
		sessionData.remove("$$PASSWORD");
		sessionData.remove("$$PASSWORD_EXPIRES_AT");
	}

	/**
	 * Writing the password and its expiry together keeps the pair consistent for getKeyPassword.
	 */
	protected void savePasswordForMinutes(String password, int minutes, final SessionData sessionData) {
		sessionData.put("$$PASSWORD", password);
		sessionData.put("$$PASSWORD_EXPIRES_AT", getTimeAfterMinutes(minutes));
	}

	/**
	 * No session and force = true: the dialog always opens, nothing is cached, and the save
	 * checkbox is hidden.
	 */
	protected String askKeyPassword(final String title, final String text) {
		return askKeyPassword(title, text, null, true, false);
	}

	protected String askKeyPassword(final String title, final String text, final SessionData sessionData) {
		// Reuses a cached, unexpired password and shows the dialog only when none is available.
		return askKeyPassword(title, text, sessionData, false, true);
	}

	protected String askKeyPassword(final String title, final String text, final SessionData sessionData, boolean force) {
		return askKeyPassword(title, text, sessionData, force, true);
	}

	protected String askKeyPassword(final String title, final String text, final SessionData sessionData, boolean force, boolean allowSave) {
		return askKeyPassword(title, text, sessionData, force, allowSave, null);
	}

	/**
	 * Returns null when the user cancels. With a session, the password is cached for 360 minutes
	 * if the user ticked the checkbox, otherwise for 1 minute, so an immediate retry does not
	 * prompt again.
	 */
	private String showPasswordWindow(final String title, final String text, final SessionData sessionData, final boolean allowSave) {
		if (notifier != null) {
			notifier.send("Пароль", "Введите пароль", NotifyType.WARNING);
		}
		return Application.activateApp(new Callable<String>() {
			@Override
			public String call() throws Exception {
				PasswordInfo passwordInfo = getPassword(title, text, allowSave);
				if (!passwordInfo.isOk()) {
					return null;
				}
				String password = String.valueOf(passwordInfo.getPassword());
				if (sessionData != null) {
					if (passwordInfo.isSaveTemporary()) {
						savePasswordForMinutes(password, 360, sessionData);
					} else {
						savePasswordForMinutes(password, 1, sessionData);
					}
				}
				return password;
			}
		});
	}

	/**
	 * With a handler, the dialog repeats until the handler accepts the password or the user
	 * cancels (null). A cached password is offered to the handler first, and each new entry is
	 * recached by showPasswordWindow.
	 */
	protected String askKeyPassword(final String title, final String text, final SessionData sessionData, boolean force, boolean allowSave, PasswordHandler handler) {
		String password = getKeyPassword(sessionData);
		if (force || password == null) {
			password = showPasswordWindow(title, text, sessionData, allowSave);
		}
		if (handler != null) {
			while (password != null) {
				if (handler.handle(password)) {
					break;
				}
				password = showPasswordWindow(title, text, sessionData, allowSave);
			}
		}
		return password;
	}

	/**
	 * The PIN dialog result is taken from the controller after getPINCode returns.
	 */
	protected PINCodeInfo getPinCode() {
		PINCodeFrameController controller = new PINCodeFrameController();
		controller.getPINCode();
		return controller.getPINCodeInfo();
	}

	protected CKCPINCodeInfo getCKCPinCode(CKCPINCodeInfo init) {
		CKCPINCodeDialogController controller = new CKCPINCodeDialogController(init);
		controller.getPINCode();
		return controller.getPINCodeInfo();
	}

	/**
	 * Returns null on cancel, so callers can tell a cancel apart from an entered PIN.
	 */
	private PINCodeInfo showIDCardPINCodeWindow() {
		if (notifier != null) {
			notifier.send("PIN-код", "Введите PIN-код", NotifyType.WARNING);
		}
		return Application.activateApp(new Callable<PINCodeInfo>() {
			@Override
			public PINCodeInfo call() throws Exception {
				PINCodeInfo pinCodeInfo = getPinCode();
				if (!pinCodeInfo.isOk()) {
					return null;
				}
				return pinCodeInfo;
			}
		});
	}

	/**
	 * init is handed to the dialog controller, so a previous entry can be shown again.
	 */
	private CKCPINCodeInfo showCKCPINCodeWindow(final CKCPINCodeInfo init) {
		if (notifier != null) {
			notifier.send("PIN-код", "Введите PIN-код", NotifyType.WARNING);
		}
		return Application.activateApp(new Callable<CKCPINCodeInfo>() {
			@Override
			public CKCPINCodeInfo call() throws Exception {
				final CKCPINCodeInfo pinCodeInfo = getCKCPinCode(init);
				if (!pinCodeInfo.isOk()) {
					return null;
				}
				return pinCodeInfo;
			}
		});
	}

	/**
	 * Stops with null on cancel or on an empty PIN; otherwise the dialog repeats until the handler
	 * accepts the entry.
	 */
	protected PINCodeInfo askIDCardPINCode(PINCodeHandler handler) {
		PINCodeInfo pincodeInfo;
		do {
			pincodeInfo = showIDCardPINCodeWindow();
			if (pincodeInfo == null) {
				return null;
			}
			if (pincodeInfo.getPincode() == null || pincodeInfo.getPincode().length == 0) {
				return null;
			}
		} while (!handler.handle(pincodeInfo));
		return pincodeInfo;
	}

	/**
	 * Works like askIDCardPINCode, but each retry passes the previous entry to the dialog, so it
	 * opens with the last values; the first dialog gets null.
	 */
	public CKCPINCodeInfo askCKCPINCode(CKCPINCodeHandler handler) {
		CKCPINCodeInfo last = null;
		CKCPINCodeInfo pincodeInfo;
		do {
			pincodeInfo = showCKCPINCodeWindow(last);
			if (pincodeInfo == null) {
				return null;
			}
			if (pincodeInfo.getPincode() == null || pincodeInfo.getPincode().length == 0) {
				return null;
			}
			last = pincodeInfo;
		} while (!handler.handle(pincodeInfo));
		return pincodeInfo;
	}

	/**
	 * The reader chooser runs through Application.activateApp like the other dialogs, and the
	 * chosen reader name is returned.
	 */
	protected String getReaderName() {
		return Application.activateApp(new Callable<String>() {
			@Override
			public String call() throws Exception {
				ChooseReaderController controller = new ChooseReaderController();
				controller.chooseReader();
				return controller.getReaderName();
			}
		});
	}

	/**
	 * Unlike getReaderName, this first sends a warning through the notifier, if one is set.
	 */
	private String showChooseReaderWindow() {
		if (notifier != null) {
			notifier.send("Считыватель ID-кард", "Выберите считыватель ID-кард", NotifyType.WARNING);
		}
		return getReaderName();
	}
	
	/**
	 * Entry point for subclasses: notify the user, then show the reader chooser.
	 */
	protected String chooseReader() {
		return showChooseReaderWindow();
	}

}
