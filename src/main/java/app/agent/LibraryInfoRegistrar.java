package app.agent;

import android.content.Context;

import c4.d_2;
import c4.e_2;
import c4.q_2;

public class LibraryInfoRegistrar {
	public interface Extractor<T>{
		String extract(T subject);
	}
	public static d_2<?> versionComponent(String name,String version){
		return d_2.i(VersionInfo.create(name,version),VersionInfo.class);
	}
	public static d_2<?> contextComponent(String name,final Extractor<Context> extractor){
		return d_2.j(VersionInfo.class)
				.b(q_2.i(Context.class))
				.e(container->
						createVersionInfo(name,extractor,container))
				.c();
	}
	private static VersionInfo createVersionInfo(String name,Extractor extractor,e_2 container){
		return VersionInfo.create(name,extractor.extract((Context) container.a(Context.class)));
	}
}
