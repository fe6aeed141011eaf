/*
 * Builds and keeps the two server addresses the app uses, reading protocol, server, port and API
 * path from the ThiemoParameter given to the constructor. generateHttp produces the request
 * address with the API path, and generateHttpWebFront produces the same address without it. Each
 * generate method must run before its getter, which returns null until then. Both read the
 * parameters at call time, so after the settings change they must run again.
 */
package de.garlevik.www.haussteuerung;

//Adressen für den Server zusammenstellen
class ThiemoJson
{
    private String http;
    private String httpWebFront;
    private ThiemoParameter thiemoParameter;

    ThiemoJson(final ThiemoParameter thiemoParameter)
    {
        this.thiemoParameter = thiemoParameter;
    }

    public String getHttp()
    {
        return http;
    }
    public void setHttp(final String http)
    {
        this.http = http;
    }

    String getHttpWebFront()
    {
        return httpWebFront;
    }
    private void setHttpWebFront(final String httpWebFront)
    {
        this.httpWebFront = httpWebFront;
    }

    //HTTP Request zusammenstellen - mit IP
    void generateHttp()
    {
        final String protocol;
        //Protokoll wählen
        if (this.thiemoParameter.getIpSsl().equals(true))
        {
            protocol = "https";
        }
        else
        {
            protocol = "http";
        }
        final String serverName = this.thiemoParameter.getIpServer();
        final String port = this.thiemoParameter.getIpPort();
        final String api = this.thiemoParameter.getIpApi();
        // An empty port also drops the colon. With port "8080" the result is protocol, "://",
        // server, ":8080" and then the API path.
        if (port.isEmpty())
        {
            this.setHttp(protocol + "://" + serverName + api);
        }
        else
        {
            this.setHttp(protocol + "://" + serverName + ":" + port + api);
        }
    }

    //HTTP Request Webfront zusammenstellen - ohne Api
    void generateHttpWebFront()
    {
        final String protocol;
        //Protokoll wählen
        if (this.thiemoParameter.getIpSsl().equals(true))
        {
            protocol = "https";
        }
        else
        {
            protocol = "http";
        }
        final String serverName = this.thiemoParameter.getIpServer();
        final String port = this.thiemoParameter.getIpPort();
        if (port.isEmpty())
        {
            this.setHttpWebFront(protocol + "://" + serverName);
        }
        else
        {
            this.setHttpWebFront(protocol + "://" + serverName + ":" + port);
        }
    }
}
