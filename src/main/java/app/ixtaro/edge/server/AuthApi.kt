package app.ixtaro.edge.server

/** API de autenticación del servidor. */
public class AuthApi(
    private val client: Client,
) {
    /**
     * Emite un token a partir de [request].
     */
    public fun signIn(request: SignInRequest): SignInResult =
        client.signIn(request)

    /**
     * Revoca el token con el id indicado.
     */
    public suspend fun revoke(tokenId: String, options: RevokeTokenOptions = RevokeTokenOptions()): Unit =
        client.revoke(tokenId, options)
}
