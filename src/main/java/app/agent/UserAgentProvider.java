package app.agent;

import c4.d_2;
import c4.e_2;
import c4.q_2;

import java.util.Iterator;
import java.util.Set;

public class UserAgentProvider implements UserAgentSource{
	private final String baseAgent;
	private final VersionRegistry versionRegistry;
	UserAgentProvider(Set<VersionInfo> versionInfo,VersionRegistry versionRegistry){
		this.baseAgent=toAgentString(versionInfo);
		this.versionRegistry=versionRegistry;
	}
	public static d_2<UserAgentSource>component(){
		return d_2.c(UserAgentSource.class)
				.b(q_2.j(VersionInfo.class))
				.e(container->create(container))
				.c();
	}
	private static UserAgentSource create(e_2 container){
		return new UserAgentProvider(container.b(VersionInfo.class),VersionRegistry.getInstance());
	}
	private static String toAgentString(Set<VersionInfo> info){
		StringBuilder builder=new StringBuilder();
		Iterator<VersionInfo> it=info.iterator();
		while (it.hasNext()){
			VersionInfo versionInfo=it.next();
			builder.append(versionInfo.getName());
			builder.append('/');
			builder.append(versionInfo.getVersion());
			if (it.hasNext()){
				builder.append(' ');
			}
		}
		return builder.toString();
	}
	@Override
	public String getUserAgent() {
		if (versionRegistry.getVersions().isEmpty()){
			return baseAgent;
		}
		return baseAgent+" "+toAgentString(versionRegistry.getVersions());
	}
}
