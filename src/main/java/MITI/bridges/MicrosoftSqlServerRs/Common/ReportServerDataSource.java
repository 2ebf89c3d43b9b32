package MITI.bridges.MicrosoftSqlServerRs.Common;

// A shared data source or data set; the path is null for sibling files.
public class ReportServerDataSource
{
    private String name;
    private String path;
    private String file;

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPath()
    {
        return this.path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getFile()
    {
        return this.file;
    }

    public void setFile(String file)
    {
        this.file = file;
    }
}
