package app.music.classic;

import android.app.Service;
import android.os.Binder;

/** Hands a bound service to its in-process clients. */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
