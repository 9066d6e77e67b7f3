package com.welvelia.android.alerting.registration;

/**
 * Interface permettant l'interception des évènements de C2DM lié à l'enregistrement de la machine d'état C2DM de l'application
 */
public interface RegistrationListener {
	/**
	 * L'enregistrement C2DM a été fait avec succués
	 * @param registrationId l'identifiant d'enregistrement attribué à l'application
	 */
	void onRegistered(String registrationId);
	
	/**
	 * L'enregistrement C2DM a été effacé
	 */
	void onUnregistered();
	
	/**
	 * L'enregistrement C2DM n'a pas pu être réalisé
	 * @param error le code d'erreur ou <code>null</code> si le service n'est pas disponible
	 */
	void onRegistrationError(String error);
}
